/*
 * Plain holder for one connector pin: pin, label, color, and the lsa and lsb strings. Fields are
 * unchecked and null until set.
 */
package br.com.bradedex.manualtec.classes;

public class ConexaoConnCompls {

	private String _pin, _label, _color, _lsa, _lsb;

	public String get_lsa() {
		return _lsa;
	}
	public void set_lsa(String _lsa) {
		this._lsa = _lsa;
	}
	public String get_lsb() {
		return _lsb;
	}
	public void set_lsb(String _lsb) {
		this._lsb = _lsb;
	}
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

}
