// Stand-in for the camera library's VideoCapture config (outside code, not served by any registry).
package U

class a_2(val config: C.E0_2)
