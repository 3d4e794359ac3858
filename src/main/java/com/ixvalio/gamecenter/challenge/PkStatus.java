/*
 * Outcome states of a PK challenge: ready by default, won, or lost.
 */
package com.ixvalio.gamecenter.challenge;

public enum PkStatus {
    DEFAULT,     //默认（准备好的）
    WIN,         //赢了
    FAIL,        //输了
}
