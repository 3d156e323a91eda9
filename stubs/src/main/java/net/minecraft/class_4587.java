// Stand-in for Minecraft's class_4587 (matrix stack).
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;

public class class_4587 {
    private final Deque<Matrix4f> stack = new ArrayDeque<>();

    public class_4587() {
        stack.push(new Matrix4f());
    }

    public void method_22903() {
        stack.push(new Matrix4f(stack.peek()));
    }

    public void method_22909() {
        stack.pop();
    }

    public void method_46416(float x, float y, float z) {
        stack.peek().translate(x, y, z);
    }

    public void method_22904(double x, double y, double z) {
        stack.peek().translate((float) x, (float) y, (float) z);
    }

    public void method_22905(float x, float y, float z) {
        stack.peek().scale(x, y, z);
    }

    /** Rotates the top matrix. */
    public void method_22907(org.joml.Quaternionf q) {
        stack.peek().rotate(q);
    }

    /** The top entry (its position matrix). */
    public class_4665 method_23760() {
        return new class_4665(stack.peek());
    }

    /** How deep the stack is (1 when balanced). */
    public int depth() {
        return stack.size();
    }

    /** Stand-in for a matrix stack entry. */
    public static final class class_4665 {
        private final Matrix4f position;
        public class_4665(Matrix4f position) { this.position = position; }
        public Matrix4f method_23761() { return position; }
    }
}
