// Stand-in for the game's GuiConnecting.
package net.minecraft;

public class class_472 {
}
