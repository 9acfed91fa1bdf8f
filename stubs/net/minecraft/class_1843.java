// Stand-in for the game's NetHandlerLoginClient.
package net.minecraft;

public class class_1843 {
}
