/*
 * Plain holder for one wire between a component pin and an ECU pin: both pin ids, wire color and
 * type, the ECU lsa value and a label. All values are unchecked strings and stay null until their
 * setter is called.
 */
package br.com.bradedex.manualtec.classes;

public class ConexaoEcuComp {

	private String _pin, _ecu_pin, _color, _wire_type, _ecu_lsa, _label;

	public String get_pin() {
		return _pin;
	}
	public void set_pin(String _pin) {
		this._pin = _pin;
	}
	public String get_ecu_pin() {
		return _ecu_pin;
	}
	public void set_ecu_pin(String _ecu_pin) {
		this._ecu_pin = _ecu_pin;
	}
	public String get_color() {
		return _color;
	}
	public void set_color(String _color) {
		this._color = _color;
	}
	public String get_wire_type() {
		return _wire_type;
	}
	public void set_wire_type(String _wire_type) {
		this._wire_type = _wire_type;
	}
	public String get_ecu_lsa() {
		return _ecu_lsa;
	}
	public void set_ecu_lsa(String _ecu_lsa) {
		this._ecu_lsa = _ecu_lsa;
	}
	public String get_label() {
		return _label;
	}
	public void set_label(String _label) {
		this._label = _label;
	}
}
