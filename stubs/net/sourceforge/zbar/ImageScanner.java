// Stand-in for ZBar's ImageScanner. The native ZBar library cannot be had here, so the decoding is
// done by ZXing (com.google.zxing:core) on the frame's luminance plane: QR codes and the 1-D and
// 2-D formats ZXing reads, in the frame's own orientation.
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class ImageScanner {

    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    private final List<Symbol> results = new ArrayList<>();

    /** A density of 1 (every row and column) asks ZXing to try harder. */
    public void setConfig(int symbology, int config, int value) {
        // The symbology is ignored, and once the hint is set it stays set, whereas ZBar uses the
        // density as its scan stride.
        if ((config == Config.X_DENSITY || config == Config.Y_DENSITY) && value == 1) {
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        }
    }

    /** Returns the number of symbols found; getResults then holds them. */
    public int scanImage(Image image) {
        results.clear();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
                0, 0, image.width, image.height, false);
        MultiFormatReader reader = new MultiFormatReader();
        try {
            // This finds one symbol at most, whereas ZBar reports every code in the image.
            results.add(new Symbol(reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText()));
        } catch (NotFoundException e) {
            // no code in this frame
        }
        return results.size();
    }

    public List<Symbol> getResults() {
        return results;
    }
}
