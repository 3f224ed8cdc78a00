/*
 * Wraps a Compose Shape as a platform Drawable so a window can carry that shape's outline while
 * nothing is painted. Each getOutline call turns the current bounds into a Compose Size and asks
 * the shape for an outline using the stored density and layout direction. It then maps a
 * rectangle, rounded or generic result onto the platform Outline.
 */
package androidx.compose.ui.window;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import androidx.compose.ui.geometry.Size;
import androidx.compose.ui.graphics.AndroidPath;
import androidx.compose.ui.graphics.Path;
import androidx.compose.ui.graphics.Shape;
import androidx.compose.ui.unit.Density;
import androidx.compose.ui.unit.LayoutDirection;

import java.lang.reflect.InvocationTargetException;

import kotlin.NoWhenBranchMatchedException;

/**
 * A transparent drawable that draws nothing and only reports the outline of the given shape.
 */
public final class WindowBackgroundShapeDrawable extends Drawable {
    /**
     * Shape, density and layout direction are fixed at construction and reread on every getOutline
     * call, so changing any of them needs a new drawable.
     */
    public final Shape shape;
    public final Density density;

    public final LayoutDirection layoutDirection;

    public WindowBackgroundShapeDrawable(Shape shape, Density density, LayoutDirection layoutDirection) {
        this.shape = shape;
        this.density = density;
        this.layoutDirection = layoutDirection;
    }

    @Override
    public void draw(Canvas canvas) {}

    @Override
    public void setAlpha(int alpha) {}

    @Override
    public void setColorFilter(ColorFilter colorFilter) {}

    @Override
    @SuppressWarnings("deprecation")
    public int getOpacity() {
        // TRANSLUCENT keeps the framework from treating this empty drawable as opaque.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void getOutline(Outline outline) {
        // The shape's outline can only be computed for a positive size
        float width = getBounds().width();
        float height = getBounds().height();

        // Empty or inverted bounds return early and leave the outline untouched.
        if (width <= 0f || height <= 0f) return;

        // Alpha 0 states that the drawable guarantees no opacity over the shape.
        outline.setAlpha(0f);
        // Size packs the raw float bits of width (high half) and height (low half) into one long
        androidx.compose.ui.graphics.Outline outline1 = (androidx.compose.ui.graphics.Outline) mangled(shape, Shape.class,
                "createOutline-Pq9zytI", new Class<?>[] {long.class, LayoutDirection.class, Density.class},
                (long) Float.floatToRawIntBits(width) << 32 | Float.floatToRawIntBits(height) & 0xffffffffL, layoutDirection, density);

        if (outline1 instanceof androidx.compose.ui.graphics.Outline.Rectangle) {
            // The platform rect comes straight from the bounds, which are the same size the
            // outline was built for.
            outline.setRect(getBounds());
        } else if (outline1 instanceof androidx.compose.ui.graphics.Outline.Rounded) {
            // x component of the top-left corner radius
            float radius = Float.intBitsToFloat((int) ((long) mangled(((androidx.compose.ui.graphics.Outline.Rounded) outline1).getRoundRect(),
                    androidx.compose.ui.geometry.RoundRect.class, "getTopLeftCornerRadius-kKHJgLs", new Class<?>[0]) >> 32));
            // The platform call takes one radius, so every corner uses the top-left x value and
            // any unequal corner radii are lost.
            outline.setRoundRect(getBounds(), radius);
        } else if (outline1 instanceof androidx.compose.ui.graphics.Outline.Generic) {
            Path path = ((androidx.compose.ui.graphics.Outline.Generic) outline1).getPath();

            if (path instanceof AndroidPath) {
                outline.setPath(((AndroidPath) path).getInternalPath());
            } else {
                throw new IllegalStateException("Unable to obtain android.graphics.Path");
            }
        } else {
            throw new NoWhenBranchMatchedException();
        }
    }

    // Kotlin members whose names are mangled for their value-class types (Size, CornerRadius) carry a
    // '-' that Java source cannot spell, so they are called by name.
    private static Object mangled(Object target, Class<?> owner, String name, Class<?>[] types, Object... args) {
        try {
            return owner.getMethod(name, types).invoke(target, args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
