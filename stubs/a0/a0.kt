// Stand-in for a camera library class (outside code, not served by any registry): o hands a value
// to the function that the library gave it.
package a0

class B_2(val o: (Long) -> Any?)
