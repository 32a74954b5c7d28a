// Textured program. Attribute names are bound at link time by GameRenderer:
// a_Position (3 floats supplied; w defaults to 1.0) and a_TexCoordinate (vec2).
// No normals and no light position are supplied, so none are used here.
uniform mat4 u_MVPMatrix;      // model * view * projection
uniform mat4 u_MVMatrix;       // model * view (eye space), used only for a mild distance fade

attribute vec4 a_Position;
attribute vec2 a_TexCoordinate;

varying vec2 v_TexCoordinate;
varying float v_Shade;

void main()
{
    v_TexCoordinate = a_TexCoordinate;

    // Eye-space distance: things farther from the camera (walls, far floor) get slightly
    // darker, never below 80 percent brightness.
    float dist = length(vec3(u_MVMatrix * a_Position));
    v_Shade = 1.0 - 0.2 * clamp((dist - 2.0) / 10.0, 0.0, 1.0);

    gl_Position = u_MVPMatrix * a_Position;
}
