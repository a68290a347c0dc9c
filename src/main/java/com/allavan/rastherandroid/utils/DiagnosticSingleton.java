/*
 * Holds one shared Relatorio for the process. getInstance creates the single instance on its first
 * call, and callers exchange the report through the getter and setter.
 */
package com.allavan.rastherandroid.utils;

import com.allavan.rastherandroid.model.Relatorio;

public class DiagnosticSingleton {
	private static DiagnosticSingleton DiagnosticSingleton = null;
    private Relatorio relatorio;
    
	

	private DiagnosticSingleton() { }
	
	public static DiagnosticSingleton getInstance(){
		if (DiagnosticSingleton == null)
			DiagnosticSingleton = new DiagnosticSingleton();
		return DiagnosticSingleton;
	}

	public Relatorio getRelatorio() {
		return relatorio;
	}

	public void setRelatorio(Relatorio relatorio) {
		this.relatorio = relatorio;
	}
	
	
}
