/*
 * Adds nothing to GameCrossBaseActivity; all its behaviour is inherited.
 */
package com.ixvalio.gamecenter.game;

public class GameCrossLandscapeActivity extends GameCrossBaseActivity {

}
