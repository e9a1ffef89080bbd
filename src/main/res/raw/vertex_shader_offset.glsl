// Draws the full quad. offset.xy is where the drawn part of the image starts and offset.zw its
// extent, both 0..1 of the image.
attribute vec4 a_position;
attribute vec2 a_texCoord;

uniform vec4 offset;

varying vec2 v_texCoord;

void main() {
    gl_Position = a_position;
    v_texCoord = offset.xy + a_texCoord * offset.zw;
}
