/*
 * Plain holder for one link from this component's pin to another component: pins, the other
 * component's id and name, its pin name and an observation label. All values are unchecked
 * strings, null until set. WebViewApresenta uses only the other component's name and id.
 */
package br.com.bradedex.manualtec.classes;

public class ConexaoCompComp {

	private String _pin, _other, _other_name, _pin2, _other_pin_name, _label_obs;

	public String get_pin() {
		return _pin;
	}
	public void set_pin(String _pin) {
		this._pin = _pin;
	}
	public String get_other() {
		return _other;
	}
	public void set_other(String _other) {
		this._other = _other;
	}
	public String get_other_name() {
		return _other_name;
	}
	public void set_other_name(String _other_name) {
		this._other_name = _other_name;
	}
	public String get_pin2() {
		return _pin2;
	}
	public void set_pin2(String _pin2) {
		this._pin2 = _pin2;
	}
	public String get_other_pin_name() {
		return _other_pin_name;
	}
	public void set_other_pin_name(String _other_pin_name) {
		this._other_pin_name = _other_pin_name;
	}
	public String get_label_obs() {
		return _label_obs;
	}
	public void set_label_obs(String _label_obs) {
		this._label_obs = _label_obs;
	}
}
