/*
 * Text layout and drawing for the current Screen font, readers for count-prefixed arrays from data
 * streams, and nearest-neighbour scaling of byte images. Text may embed color codes: "##" returns
 * to the first label color, and "#" followed by six hex digits sets that RGB color.
 * wrapColoredText and measureText skip these codes when measuring, and drawText applies them while
 * drawing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class TextUtil extends GameUtils {
    /**
     * Updated by drawText to the color set by the most recent color code.
     */
    public static int textColor = MenuRenderer.labelColors[0];

    // 按宽度拆分文本行：'|' 与换行符强制换行，"##" 与 "#RRGGBB" 颜色码不计宽度
    public static String[] wrapColoredText(String str, int width) {
        // Widths below 20 are raised to 20.
        if (width < 20) {
            width = 20;
        }

        EventQueue retList = new EventQueue(str.length());
        int lineWidth = 0;
        int lineStart = 0;
        CharWidths font = Screen.getGraphics().getFont();

        for (int i = 0; i < str.length(); i++) {
            char ch;
            if ((ch = str.charAt(i)) != '|' && ch != '\n') {
                if (ch == '#') {
                    // A '#' must be followed by at least one character, and a six-digit code by
                    // all six, or charAt throws.
                    if (str.charAt(i + 1) == '#') {
                        i++;
                    } else {
                        i += 6;
                    }
                } else {
                    lineWidth += font.widthOf(ch);

                    // Example: width 20 and glyphs 8 wide; the third glyph brings the total to 24,
                    // so the line ends after two glyphs, and i-- makes the third glyph start and
                    // be measured in the next line.
                    if (lineWidth > width) {
                        retList.add(str.substring(lineStart, i));
                        lineStart = i;
                        i--;
                        lineWidth = 0;
                    }
                }
            } else {
                retList.add(str.substring(lineStart, i));
                lineStart = i + 1;
                lineWidth = 0;
            }
        }

        // The text after the last break, possibly empty, is always added as the final line.
        retList.add(str.substring(lineStart));
        String[] result = new String[retList.size()];
        retList.toArray(result);
        return result;
    }

    /**
     * Uses the same skipping rules as wrapColoredText. '|' and newline add nothing and do not reset the
     * total, so the result is the width of all lines summed.
     */
    public static int measureText(String str) {
        CharWidths font = Screen.getGraphics().getFont();
        int width = 0;

        for (int i = 0; i < str.length(); i++) {
            char ch;
            if ((ch = str.charAt(i)) != '|' && ch != '\n') {
                if (ch == '#') {
                    if (str.charAt(i + 1) == '#') {
                        i++;
                    } else {
                        i += 6;
                    }
                } else {
                    width += font.widthOf(ch);
                }
            }
        }

        return width;
    }

    /**
     * Each glyph is drawn twice: first one pixel right and down in the second label color as a
     * shadow, then in the current color. Unlike the wrapping code, '|' and newline get no special
     * handling here.
     */
    public static void drawText(Graphics g, String str, int x, int y, int space) {
        int offset = 0;

        for (int i = 0; i < str.length(); i++) {
            char ch;
            if ((ch = str.charAt(i)) != '#') {
                int color = g.getColor();
                g.setColor(MenuRenderer.labelColors[1]);
                g.drawChar(ch, x + offset + 1, y + 1, 6);
                g.setColor(color);
                g.drawChar(ch, x + offset, y, 6);
                offset += g.getFont().widthOf(ch);
            } else {
                if (str.charAt(i + 1) == '#') {
                    g.setColor(MenuRenderer.labelColors[0]);
                    i++;
                } else {
                    // The six characters after '#' are parsed as a hexadecimal RGB color.
                    g.setColor(Integer.parseInt(str.substring(i + 1, i + 7), 16));
                    i += 6;
                }

                textColor = g.getColor();
            }
        }
    }

    public static short[] readShortArray2(DataInputStream in) throws IOException {
        // The count is unsigned, from 0 to 65535, and then that many shorts follow.
        short[] arr = new short[in.readUnsignedShort()];

        for (int i = 0; i < arr.length; i++) {
            arr[i] = in.readShort();
        }

        return arr;
    }

    public static short[][] readShortMatrix(DataInputStream in) throws IOException {
        // An unsigned row count, then for each row its own unsigned length and shorts, so rows may
        // differ in length.
        short[][] arr = new short[in.readUnsignedShort()][];

        for (int i = 0; i < arr.length; i++) {
            arr[i] = new short[in.readUnsignedShort()];

            for (int j = 0; j < arr[i].length; j++) {
                arr[i][j] = in.readShort();
            }
        }

        return arr;
    }

    public static String[] readStringArray(DataInputStream in) throws IOException {
        String[] arr = new String[in.readUnsignedShort()];

        for (int i = 0; i < arr.length; i++) {
            arr[i] = in.readUTF();
        }

        return arr;
    }

    /**
     * Nearest-neighbour scaling. Each axis steps two accumulators over max(src, dst) ticks,
     * advancing the source index every src ticks and the destination index every dst ticks.
     * Example: srcH 2 and dstH 4 give rows {0, 0, 1, 1}.
     */
    public static int[] scaleImage(byte[] data, int srcW, int srcH, int dstW, int dstH) {
        int[] rows = new int[dstH];
        int[] cols = new int[dstW];
        int rowSrcIdx = 0;
        int rowDstIdx = 0;
        int rowAcc = 0;
        int rowWrapAcc = 0;
        int rowMax = srcH > dstH ? srcH : dstH;

        for (int i = 0; i <= rowMax; i++) {
            rows[rowDstIdx] = rowSrcIdx;
            rowAcc += srcH;
            rowWrapAcc += dstH;
            if (rowAcc > rowMax) {
                rowAcc -= rowMax;
                rowSrcIdx++;
            }

            if (rowWrapAcc > rowMax) {
                rowWrapAcc -= rowMax;
                rowDstIdx++;
            }
        }

        int colSrcIdx = 0;
        int colDstIdx = 0;
        int colAcc = 0;
        int colWrapAcc = 0;
        int colMax = srcW > dstW ? srcW : dstW;

        for (int i = 0; i <= colMax; i++) {
            cols[colDstIdx] = colSrcIdx;
            colAcc += srcW;
            colWrapAcc += dstW;
            if (colAcc > colMax) {
                colAcc -= colMax;
                colSrcIdx++;
            }

            if (colWrapAcc > colMax) {
                colWrapAcc -= colMax;
                colDstIdx++;
            }
        }

        // Each value is one byte from data, sign-extended to int.
        int[] result = new int[dstW * dstH];
        int resultIdx = 0;
        int srcOffset = 0;
        int lastRowIdx = -1;

        for (int r = 0; r < dstH; r++) {
            // A destination row mapped to the same source row as the one before is copied from
            // that row instead of being sampled again.
            if (lastRowIdx == rows[r]) {
                System.arraycopy(result, resultIdx - dstW, result, resultIdx, dstW);
            } else {
                int off = 0;
                srcOffset = rows[r] * srcW;

                for (int c = 0; c < dstW; c++) {
                    result[resultIdx + off++] =
                        data[srcOffset + cols[c]];
                }
            }

            lastRowIdx = rows[r];
            resultIdx += dstW;
        }

        return result;
    }
}
