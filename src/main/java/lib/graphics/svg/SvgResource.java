package lib.graphics.svg;

import android.graphics.Color;
import android.graphics.drawable.PictureDrawable;

import com.caverock.androidsvg.SVG;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * A parsed SVG image (androidsvg does the parsing and rendering). The one SVG type of the app:
 * ResourcesLoader returns it and every test screen draws it through createPictureDrawable().
 */
public class SvgResource {
    private final SVG mSvg;

    public SvgResource(SVG svg) {
        mSvg = svg;
    }

    /**
     * Parses an SVG document. Where searchColor is not replaceColor, every "#rrggbb" fill or stroke
     * of searchColor is drawn in replaceColor; whiteMode is accepted for the callers' signature
     * (they pass false). Returns null when the stream is not a readable SVG.
     */
    public static SvgResource parse(InputStream inputStream, int searchColor, int replaceColor, boolean whiteMode) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            String text = bytes.toString("UTF-8");
            if (searchColor != replaceColor) {
                text = text.replaceAll("(?i)" + hex(searchColor), hex(replaceColor));
            }
            return new SvgResource(SVG.getFromString(text));
        } catch (Exception ex) {
            app.logging.LogUtil.logError("[SvgResource] (parse) Exception: " + ex);
            return null;
        }
    }

    private static String hex(int color) {
        return String.format("#%02x%02x%02x", Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * A drawable of the image; views showing it draw in software (LAYER_TYPE_SOFTWARE).
     */
    public PictureDrawable createPictureDrawable() {
        return new PictureDrawable(mSvg.renderToPicture());
    }
}
