// Textured program: the texture on unit 0, shaded by the vertex shader's distance fade.
precision mediump float;

uniform sampler2D u_Texture;

varying vec2 v_TexCoordinate;
varying float v_Shade;

void main()
{
    vec4 texel = texture2D(u_Texture, v_TexCoordinate);
    gl_FragColor = vec4(texel.rgb * v_Shade, texel.a);
}
