// Stand-in for Minecraft's class_1309 (living entity): health; dead at zero.
package net.minecraft;

public class class_1309 extends class_1297 {
    public float health = 20f;

    public float method_6032() { return health; }

    public float maxHealth = 20f;

    public float method_6063() { return maxHealth; }

    public boolean method_29504() { return health <= 0f; }

    @Override public boolean method_5805() { return super.method_5805() && health > 0f; }

    /** Ticks left of the hurt flash; above zero just after being hit. */
    public int field_6235;

    /** Swings the arm of that hand. */
    public int swings;

    public void method_6104(class_1268 hand) { swings++; }
}
