package dev.campus.hub.ui

import android.graphics.RuntimeShader
import android.graphics.Shader
import android.os.Build

import androidx.annotation.RequiresApi
import androidx.compose.ui.graphics.RenderEffect
import androidx.compose.ui.graphics.asComposeRenderEffect

/**
 * Refraction the eye can read as a surface: the background is looked *through* a bevel, not merely
 * blurred behind it. The sampled point slides along the surface normal, so colour emerges displaced
 * near the rim and straight at the centre.
 */
private const val REFRACTION = """
uniform shader content;
uniform float2 size;
uniform float margin;
uniform float band;
uniform float strength;

float capsule(float2 p, float2 hs, float r) {
    float2 q = abs(p) - hs + r;
    return length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - r;
}

half4 main(float2 coord) {
    float2 hs = size * 0.5;
    float2 p = coord - margin - hs;
    float r = min(hs.x, hs.y);
    float inside = -capsule(p, hs, r);
    if (inside <= 0.0 || inside >= band) return content.eval(coord);
    float e = 0.5;
    float2 n = normalize(float2(
        capsule(p + float2(e, 0.0), hs, r) - capsule(p - float2(e, 0.0), hs, r),
        capsule(p + float2(0.0, e), hs, r) - capsule(p - float2(0.0, e), hs, r)));
    float t = 1.0 - inside / band;
    // The slope of a rounded bevel: flat where the band begins, rising smoothly to the rim.
    float k = strength * (1.0 - sqrt(1.0 - t * t));
    half4 bent = content.eval(coord + n * k);
    // Where the bent sample falls outside what was recorded, keep the straight one.
    return mix(content.eval(coord), bent, bent.a);
}
"""

/**
 * The recorded background, with the dock's region displaced along its own normal and then frosted.
 * Null below API 33.
 */
fun liquidGlassEffect(
  widthPx: Float,
  heightPx: Float,
  marginPx: Float,
  bandPx: Float,
  strengthPx: Float,
  blurPx: Float,
): RenderEffect? {
  // RuntimeShader needs API 33; below it callers get null, so neither bending nor frost is
  // produced.
  if (Build.VERSION.SDK_INT < 33) return null
  return refraction(widthPx, heightPx, marginPx, bandPx, strengthPx, blurPx)
}

@RequiresApi(33)
private fun refraction(
  w: Float, h: Float, margin: Float, band: Float, strength: Float, blur: Float,
): RenderEffect {
  val shader = RuntimeShader(REFRACTION)
  // Names must match the uniforms declared in REFRACTION; size is the capsule itself, and margin
  // is its inset from the recorded origin.
  shader.setFloatUniform("size", w, h)
  shader.setFloatUniform("margin", margin)
  shader.setFloatUniform("band", band)
  // Peak shift in px, reached at the rim: with band 20, a pixel 5 px inside has t 0.75 and moves
  // about 0.34 × strength.
  shader.setFloatUniform("strength", strength)
  val bend = android.graphics.RenderEffect.createRuntimeShaderEffect(shader, "content")
  // Frost after bending.
  val frost = android.graphics.RenderEffect.createBlurEffect(blur, blur, Shader.TileMode.CLAMP)
  // The second argument runs first, so this order bends then blurs; swapping them would frost
  // before refraction.
  return android.graphics.RenderEffect.createChainEffect(frost, bend).asComposeRenderEffect()
}
