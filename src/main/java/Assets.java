/*
 * Loads numbered PNG files into a shared image slot array, optionally swapping in another palette
 * first. loadImageSet decides from the units held by app which slots to fill. Each load passes
 * through getImage and loadImage: the file is read into the static pngData buffer,
 * findPaletteChunk locates its PLTE chunk, readPaletteData overwrites the palette from a .pl file,
 * Sprite.processPng rewrites the chunk CRC, and the Image is built. Since pngData and palOffset
 * are shared, loads must not overlap.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Assets {
    public static BattleScreen app;
    public static Image[] images;
    public static byte[] fileBytes;
    private static byte[] pngData;
    private static int palOffset;
    private static byte[] chunkType;

    public static final void clearImages() {
        if (images == null)
            return;
        for (int i = 0; i < images.length; i++)
            images[i] = null;
        System.gc();
    }

    private static final void ensureImage(int index) {
        if (images[index] == null)
            images[index] = getImage(index, 0, 0);
    }

    // Each set occupies 400 image slots
    public static final void loadImageSet(int count) {
        boolean hasOther = false;
        boolean hasMid = false;
        boolean hasVariant = false;
        boolean hasType12 = false;
        boolean hasType13 = false;
        boolean hasType14 = false;
        boolean hasType15 = false;
        images = new Image[400 * count];
        // Levels 12 to 15 are tested first, so such a unit never sets the other flags, and owner 2
        // likewise hides the variant test.
        for (int idx = 0; idx < app.units.size(); idx++) {
            Unit unit;
            if ((unit = (Unit) app.units.elementAt(idx)) != null) {
                if (unit.unitType.level == 12)
                    hasType12 = true;
                else if (unit.unitType.level == 13)
                    hasType13 = true;
                else if (unit.unitType.level == 14)
                    hasType14 = true;
                else if (unit.unitType.level == 15)
                    hasType15 = true;
                else if (unit.owner == 2)
                    if (unit.faction.id >= 8 && unit.faction.id <= 19)
                        hasMid = true;
                    else
                        hasOther = true;
                else if (unit.sprite.variant != 0)
                    hasVariant = true;
            }
        }
        // Set idx owns slots idx*400 upward: with count 2 the array has 800 slots, and the second
        // set's slot 1 is 401, filled with set 0's image.
        for (int idx = 0; idx < count; idx++) {
            int base = idx * 400;
            if (idx == 0) {
                // Slot 0 alone gets a palette, the one numbered by app.playerRank.
                images[0 + base] = getImage(0 + base, app.playerRank, 0);
                images[1 + base] = getImage(1 + base, 0, 0);
                if (hasOther)
                    images[13 + base] = getImage(13 + base, 0, 0);
                if (hasMid)
                    images[14 + base] = getImage(14 + base, 0, 0);
                images[12 + base] = getImage(12 + base, 0, 0);
                images[2 + base] = getImage(2 + base, 0, 0);
                images[11 + base] = getImage(11 + base, 0, 0);
            } else {
                images[1 + base] = images[1];
                if (hasVariant)
                    images[14 + base] = getImage(14 + base, 0, 0);
            }
        }
        if (hasType12)
            ensureImage(15);
        if (hasType13)
            ensureImage(17);
        if (hasType14)
            ensureImage(16);
        if (hasType15)
            ensureImage(18);
    }

    private static final void releaseData() {
        pngData = null;
        System.gc();
    }

    private static final Image createImageFromData() {
        return Image.createImage(pngData, 0, pngData.length);
    }

    private static final void readPaletteData(DataInputStream stream) throws IOException {
        // Data starts after the 4-byte length and 4-byte type fields. A .pl stream shorter than
        // the chunk makes readByte throw, so loadImage returns null.
        int offset = palOffset + 8;
        int length = Layout.readInt(pngData, palOffset);
        for (int idx = 0; idx < length; idx++)
            pngData[offset + idx] = stream.readByte();
        stream.close();
    }

    // Walks the PNG chunks after the signature until the PLTE chunk is found
    private static final void findPaletteChunk() throws IOException {
        palOffset = -1;
        int pos;
        byte[] header = chunkType;
        // Offset 8 skips the PNG signature; each chunk is length, type, data and a 4-byte CRC,
        // hence the steps of 8 and then length + 4.
        pos = 8;
        while (true) {
            int length = Layout.readInt(pngData, pos);
            System.arraycopy(pngData, pos + 4, header, 0, 4);
            pos += 8;
            if (header[0] == 80 && header[1] == 76 && header[2] == 84 && header[3] == 69 && palOffset == -1) {
                palOffset = pos - 8;
                break;
            }
            pos += length + 4;
        }
    }

    public static final Image getImage(int index, int palette, int variant) {
        // Variants sit 200 file numbers higher: getImage(14, 0, 1) reads 214.png.
        if (variant != 0)
            index += 200;
        return loadImage(new StringBuffer().append(index).append(".png").toString(), variant, palette);
    }

    public static final Image loadImage(String name, int variant, int palette) {
        try {
            System.gc();
            pngData = Layout.readResource(name);
            findPaletteChunk();
            // Palette 0 keeps the file's colours; otherwise the chunk CRC is recomputed so it
            // matches the replaced palette bytes.
            if (palette != 0) {
                readPaletteData(Layout.openDataStream(new StringBuffer().append(palette).append(".pl").toString()));
                Sprite.processPng(pngData);
            }
            Image image = createImageFromData();
            releaseData();
            return image;
        } catch (Exception e) {
            return null;
        }
    }

    static {
        pngData = null;
        palOffset = -1;
        chunkType = new byte[4];
    }
}
