package com.alcatelonetouchx;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the handset maker's canvas extension, which no registry serves. GameActor and
 * GameService use only what Canvas itself has, so this adds nothing of its own.
 */
public abstract class CanvasPlus extends Canvas {
}
