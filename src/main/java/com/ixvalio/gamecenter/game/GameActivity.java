/*
 * Adds nothing to GameNormal; all its behaviour is inherited.
 */
package com.ixvalio.gamecenter.game;

public class GameActivity extends GameNormal {

}
