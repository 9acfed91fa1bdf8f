// Stand-in for the game's ServerAddress.
package net.minecraft;

public class class_484 {
}
