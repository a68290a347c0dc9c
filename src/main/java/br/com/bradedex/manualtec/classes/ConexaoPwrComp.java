/*
 * Plain holder for one power connection to a component: pin, label, color and pin label. All are
 * strings and stay null until set.
 */
package br.com.bradedex.manualtec.classes;

public class ConexaoPwrComp {

	private String _pin, _label, _color, _pinlabel;

	public String get_pin() {
		return _pin;
	}

	public void set_pin(String _pin) {
		this._pin = _pin;
	}

	public String get_label() {
		return _label;
	}

	public void set_label(String _label) {
		this._label = _label;
	}

	public String get_color() {
		return _color;
	}

	public void set_color(String _color) {
		this._color = _color;
	}

	public String get_pinlabel() {
		return _pinlabel;
	}

	public void set_pinlabel(String _pinlabel) {
		this._pinlabel = _pinlabel;
	}

}
