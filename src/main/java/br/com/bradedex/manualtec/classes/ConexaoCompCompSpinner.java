/*
 * One entry of the action bar's navigation list: a display name plus the id returned to the caller
 * when the entry is picked.
 */
package br.com.bradedex.manualtec.classes;

public class ConexaoCompCompSpinner {
	private String _other_name, _other_id;

	public ConexaoCompCompSpinner(String _other_name, String _other_id) {
		this._other_name = _other_name;
		this._other_id = _other_id;
	}

	/**
	 * ArrayAdapter uses this text as the row label, so a null name shows as "null".
	 */
	@Override
	public String toString() {
		return this._other_name;
	}

	public String get_other_name() {
		return _other_name;
	}

	public void set_other_name(String _other_name) {
		this._other_name = _other_name;
	}

	public String get_other_id() {
		return _other_id;
	}

	public void set_other_id(String _other_id) {
		this._other_id = _other_id;
	}

}
