// Stand-in for the game's GuiShareToLan.
package net.minecraft;

public class class_393 extends class_388 {
}
