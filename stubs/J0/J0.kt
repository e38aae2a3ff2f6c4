// Stand-in for the camera library's camera availability (outside code, not served by any
// registry): its executor [m] and its current data.
package J0

class b_2(val m: Any, var data: Any?)
