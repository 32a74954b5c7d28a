// Colour program for the overlays (ghost pieces, arrows, arcs). Attribute names are bound at
// link time by GameRenderer: a_Position (3 floats supplied) and a_Color (vec4).
// Only u_MVPMatrix is declared: GameRenderer also sends u_MVMatrix with the textured program's
// location while this program is bound, and that must not land on a uniform used here.
uniform mat4 u_MVPMatrix;

attribute vec4 a_Position;
attribute vec4 a_Color;

varying vec4 v_Color;

void main()
{
    v_Color = a_Color;
    gl_Position = u_MVPMatrix * a_Position;
}
