// Stand-in for Blaze3D's VertexConsumer: every vertex call is accepted and dropped.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public interface VertexConsumer {
    VertexConsumer NOOP = new VertexConsumer() {
    };

    default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        return this;
    }

    default VertexConsumer setColor(int argb) {
        return this;
    }

    default VertexConsumer setUv(float u, float v) {
        return this;
    }

    default VertexConsumer setLight(int light) {
        return this;
    }
}
