// Stand-in for the game's IChatComponent.
package net.minecraft;

public interface class_1982 {
    String method_7471();
}
