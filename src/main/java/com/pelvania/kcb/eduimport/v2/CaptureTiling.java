/*
 * Works out how a CSS-sized page rendered at a given scale splits into fixed-size tiles, and
 * rejects geometry that exceeds the tile-count or pixel budgets. create validates the inputs and
 * derives every dimension once. tileAt maps a row-major index to a Tile, whose helpers clamp a
 * rendered region's origin and test whether a rendered rectangle covers the tile.
 */
package com.pelvania.kcb.eduimport.v2;

    /** Capture geometry split into tiles, bounded by tile and pixel limits. */
    final class CaptureTiling {
        /**
         * width and height are the output size before the pixel budget is applied; scaledWidth and
         * scaledHeight are the size after it.
         */
        final int width;
        final int height;
        final int tileWidth;
        final int tileHeight;
        final int scaledWidth;
        final int scaledHeight;
        final int columns;
        final int rows;
        final int tileCount;
        final int scale;

        private CaptureTiling(int width, int height, int tileWidth, int tileHeight, int scaledWidth, int scaledHeight, int columns, int rows, int scale) {
            this.width = width;
            this.height = height;
            this.tileWidth = tileWidth;
            this.tileHeight = tileHeight;
            this.scaledWidth = scaledWidth;
            this.scaledHeight = scaledHeight;
            this.columns = columns;
            this.rows = rows;
            this.tileCount = columns * rows;
            this.scale = scale;
        }

        static CaptureTiling create(double cssWidth, double cssHeight, double renderedScale, int tileWidth, int tileHeight, long maxPixels, int maxTiles) {
            if (!Double.isFinite(cssWidth) || !Double.isFinite(cssHeight) || !Double.isFinite(renderedScale)
                    || cssWidth <= 0 || cssHeight <= 0 || renderedScale <= 0
                    || tileWidth <= 0 || tileHeight <= 0 || maxPixels <= 0 || maxTiles <= 0) {
                throw new IllegalArgumentException("invalid_capture_geometry");
            }
            // Each output side is at least one tile. For example, cssWidth 1000 at scale 2.5 gives
            // ceil(2500) = 2500, while a page smaller than a tile is raised to tileWidth.
            double outputWidth = Math.max(tileWidth, Math.ceil(cssWidth * renderedScale));
            double outputHeight = Math.max(tileHeight, Math.ceil(cssHeight * renderedScale));
            if (outputWidth > Integer.MAX_VALUE || outputHeight > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("capture_tile_limit");
            }
            // With width 2500 and tileWidth 1024, 2500/1024 = 2.44 rounds up to 3 columns, so the
            // last column is partial.
            int columns = (int) Math.ceil(outputWidth / tileWidth);
            int rows = (int) Math.ceil(outputHeight / tileHeight);
            // The product is taken in long so a huge column and row count cannot overflow int and
            // slip past the limit.
            if ((long) columns * rows > maxTiles) {
                throw new IllegalArgumentException("capture_tile_limit");
            }
            // The square root splits the reduction evenly between both axes, and the cap at 1.0
            // means the output is never enlarged. For example, 4000x3000 = 12M pixels with
            // maxPixels 3M gives sqrt(0.25) = 0.5, so 2000x1500.
            double pixelScale = Math.min(1.0, Math.sqrt((double) maxPixels / (outputWidth * outputHeight)));
            int scaledWidth = Math.max(1, (int) Math.floor(outputWidth * pixelScale));
            int scaledHeight = Math.max(1, (int) Math.floor(outputHeight * pixelScale));
            // Flooring normally keeps the product within budget, so this check only catches a
            // rounding excess.
            if ((long) scaledWidth * scaledHeight > maxPixels) {
                throw new IllegalArgumentException("capture_pixel_limit");
            }
            // The last argument rounds renderedScale up, for example 2.5 becomes 3, with a minimum
            // of 1. Each Tile uses it as its coverage margin.
            return new CaptureTiling(
                    (int) outputWidth,
                    (int) outputHeight,
                    tileWidth,
                    tileHeight,
                    scaledWidth,
                    scaledHeight,
                    columns,
                    rows,
                    Math.max(1, (int) Math.ceil(renderedScale)));
        }

        /**
         * Indices run row by row: with 3 columns, index 4 is column 1, row 1.
         */
        Tile tileAt(int index) {
            if (index < 0 || index >= tileCount) {
                throw new IllegalArgumentException("invalid_capture_tile");
            }
            int column = index % columns;
            int row = index / columns;
            int x = column * tileWidth;
            int y = row * tileHeight;
            // right and bottom are clipped to the output, so edge tiles may be narrower. overlapX
            // shifts the tile back so that a full tileWidth fits inside the output. For example,
            // width 2500, tileWidth 1024 and column 2 give x=2048, right=2500 and
            // overlapX=min(2048,1476)=1476. It cannot go negative because create makes width at
            // least tileWidth.
            return new Tile(
                    x,
                    y,
                    Math.min(width, x + tileWidth),
                    Math.min(height, y + tileHeight),
                    Math.min(x, width - tileWidth),
                    Math.min(y, height - tileHeight),
                    scale);
        }

        static final class Tile {
            final int x;
            final int y;
            final int right;
            final int bottom;
            final int overlapX;
            final int overlapY;
            final int margin;

            Tile(int x, int y, int right, int bottom, int overlapX, int overlapY, int margin) {
                this.x = x;
                this.y = y;
                this.right = right;
                this.bottom = bottom;
                this.overlapX = overlapX;
                this.overlapY = overlapY;
                this.margin = margin;
            }

            /**
             * The origin is kept between right-size and x. With x=2048, right=2500 and size 1024,
             * a rendered value of 0 becomes 1476 and 1500 stays 1500. When right-size exceeds x,
             * the lower bound wins.
             */
            int clampX(int rendered, int size) {
                return Math.max(right - size, Math.min(x, rendered));
            }

            int clampY(int rendered, int size) {
                return Math.max(bottom - size, Math.min(y, rendered));
            }

            /**
             * Each edge is allowed to fall short of the tile bounds by up to margin pixels. The
             * sums are done in long so large coordinates cannot overflow.
             */
            boolean isCoveredBy(int renderedX, int renderedY, int renderedWidth, int renderedHeight) {
                return renderedX <= (long) x + margin
                        && renderedY <= (long) y + margin
                        && (long) renderedX + renderedWidth >= (long) right - margin
                        && (long) renderedY + renderedHeight >= (long) bottom - margin;
            }
        }
    }
