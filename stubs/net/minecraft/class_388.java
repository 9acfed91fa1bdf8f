// Stand-in for the game's GuiScreen.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_388 {
    protected List<class_356> field_1232 = new ArrayList<>();
    protected int field_1230;
    protected int field_1231;
}
