/*
 * Vehicle category with numeric codes, plus localized labels looked up from string resources
 * through a Context.
 */
package com.allavan.rastherandroid.model;

import android.content.Context;

import com.allavan.rastherandroid.R;

public enum UnderVehicleType {
	PASSEIO(0), UTILITARIO(1), ESPORTIVO(2), NONE(3);

	public int	value;

	private UnderVehicleType(final int value) {
		this.value = value;
	}

	public String toString(final Context context) {
		String sValue;
		switch (value) {
		case 0:
			sValue = context.getString(R.string.under_veiculo_passeio);
			break;
		case 1:
			sValue = context.getString(R.string.under_veiculo_utilitario);
			break;
		case 2:
			sValue = context.getString(R.string.under_veiculo_esportivo);
			break;
		// NONE has code 3, so it falls to this default and yields an empty string rather than a
		// resource.
		default:
			sValue = "";
		}
		return sValue;
	}
}
