/*
 * Prints all screen text of the chosen activity and saves its first frame as a PNG under target,
 * drawn with native graphics at a fixed 360×740 dp size.
 */
package io.galtevan.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The README's start runner (skipped by the normal test run): -Dactivity=MainActivity or LearningActivity. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = "w360dp-h740dp")
public class Start extends Screen {
  @Test public void show() throws Exception {
    String name = System.getProperty("activity", "MainActivity");
    start(Class.forName("io.galtevan.app." + name).asSubclass(MainActivity.class));
    System.out.println(screen());
    // The decor view is drawn into an ARGB_8888 bitmap of its laid-out size; setup in start has
    // already measured and laid it out.
    View root = activity.getWindow().getDecorView(); Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888); root.draw(new Canvas(picture));
    try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); }
    System.out.println("Screen written to target/" + name + ".png");
  }
}
