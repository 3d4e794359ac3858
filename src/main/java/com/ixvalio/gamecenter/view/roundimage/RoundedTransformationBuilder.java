/*
 * Empty final class with no members, so it cannot be subclassed.
 */
package com.ixvalio.gamecenter.view.roundimage;



public final class RoundedTransformationBuilder {
}
