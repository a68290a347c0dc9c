package br.com.bradedex.manualtec.classes;

/**
 * A pin of a component, read from <pin id=".." name=".."/>.
 */
public class Pino {

	private String _id, _name;

	public void set_id(String _id) {
		this._id = _id;
	}

	public String get_name() {
		return _name;
	}

	public void set_name(String _name) {
		this._name = _name;
	}

}
