// Stand-in for an outside library class (iaik.utils.CriticalObject).
package iaik.utils;

public class CriticalObject {
}
