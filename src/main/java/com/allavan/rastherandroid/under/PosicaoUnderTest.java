/*
 * Four positions, each bound to a fixed integer code from 0 to 3 that getValue returns.
 */
package com.allavan.rastherandroid.under;

public enum PosicaoUnderTest {
    DIANTEIRA_ESQUERDA(0),
    TRASEIRA_ESQUERDA(1),
    DIANTEIRA_DIREITA(2),
    TRASEIRA_DIREITA(3);

    int value;

    PosicaoUnderTest(int value){
        this.value = value;
    }

    public int getValue(){
        return value;
    }
}
