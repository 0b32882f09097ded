package com.renvinor.style;

/**
 * Style of elements drawn as camera-facing quads (markers, texts). Anchors are in half-texture
 * units: anchorY 1 puts the bottom edge of the quad on the element's position. The 2D offsets are
 * in texture units, offset3DZ lifts the quad above the ground.
 */
public class BillBoardStyle extends Style {
    public final float anchorX;
    public final float anchorY;
    public final float offset2DX;
    public final float offset2DY;
    public final float offset3DZ;

    public BillBoardStyle(Builder<?> builder) {
        super(builder);
        anchorX = builder.anchorX;
        anchorY = builder.anchorY;
        offset2DX = builder.offset2DX;
        offset2DY = builder.offset2DY;
        offset3DZ = builder.offset3DZ;
    }

    public static class Builder<T extends Builder<T>> extends Style.Builder<T> {
        protected float anchorX = 0;
        protected float anchorY = 1;
        protected float offset2DX = 0;
        protected float offset2DY = 0;
        protected float offset3DZ = 0;

        public T setAnchorX(float anchorX) { this.anchorX = anchorX; return self(); }
        public T setAnchorY(float anchorY) { this.anchorY = anchorY; return self(); }
        public T setOffset2DX(float offset2DX) { this.offset2DX = offset2DX; return self(); }
        public T setOffset2DY(float offset2DY) { this.offset2DY = offset2DY; return self(); }
        public T setOffset3DZ(float offset3DZ) { this.offset3DZ = offset3DZ; return self(); }

        @Override
        public BillBoardStyle build() {
            return new BillBoardStyle(this);
        }
    }
}
