/*
 * Keeps the latest touch press or release point and tests it against the hit zones of active
 * handlers. Each handler registers a HitZone array under a key object. activate pushes that array
 * on a stack and drops the previously active one. dispatchEvents and findById scan a copy of the
 * stack in order. init must run before register, activate or findById, which use the registry and
 * stack directly.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

// 触屏事件处理类

public final class InputDispatcher {
    // 触屏按下点的坐标
    public static int pressX = -1;
    public static int pressY = -1;
    // 触屏抬起点的坐标
    public static int releaseX = -1;
    public static int releaseY = -1;

    // 已注册的触摸点集
    private static Hashtable registry; // (绑定对象，触摸点集（键值对）)
    // 当前激活的绑定对象
    private static Object current = null;
    private static Vector stack;

    // 单点触摸（激活事件）
    public static void setPressed(int x, int y) {
        // A press cancels any pending release and a release cancels the press, so at most one
        // point is pending; -1 marks none.
        pressX = x;
        pressY = y;
        releaseX = -1;
        releaseY = -1;
    }

    public static void setReleased(int x, int y) {
        pressX = -1;
        pressY = -1;
        releaseX = x;
        releaseY = y;
    }

    // 初始化，创建空的触摸点集HITZONE
    public static void init() {
        registry = new Hashtable(); // (绑定对象，触摸点集（键值对）)
        stack = new Vector(0, 1);
    }

    // 根据传进来的绑定对象和触摸点集，注册，添加到Hashtable中
    public static boolean register(Object handler, HitZone[] zones) {
        // A handler can be registered once; a second call returns false and keeps the first array.
        boolean canRegister = !registry.containsKey(handler);
        if (canRegister) {
            registry.put(handler, zones);
        }
        return canRegister;
    }

    // 根据按钮的关键值查找触摸点
    public static HitZone findById(int key) {
        // 把现入栈的触摸点的集合，放到snapshot二维数组中
        HitZone snapshot[][] = new HitZone[stack.size()][];
        stack.copyInto(snapshot);
        // 遍历二维数组
        for (int i = 0; i < snapshot.length; i++) {
            // 从二维数组抓出的触摸点集
            HitZone[] zones = snapshot[i];
            // 遍历触摸点集
            for (int j = 0; j < zones.length; j++) {
                // 从触摸点集抓出的一个触摸点
                HitZone hz;
                if ((hz = zones[j]).param == key) {
                    return hz;
                }
            }
        }
        return null;
    }

    // 根据传过来的对象，从栈中移除其触摸点集
    private static void removeEntry(Object handler) {
        // Removes the first stack element equal to the handler's array. When the current handler
        // is activated again, its new copy is pushed first, so this drops the older copy and one
        // remains.
        stack.removeElement(registry.get(handler));
    }

    // 根据传过来的对象，用于激活现有节点
    public static void activate(Object handler) {
        // 如果对象已注册
        if (registry.containsKey(handler)) {
            // 入栈
            stack.addElement(registry.get(handler));
            // 之前有激活的对象
            if (current != null)
                // 删除节点
                removeEntry(current);
            // 获取新的对象
            current = handler;
        }
    }

    // 分发事件，检查按下、抬起的点与触摸点的命中
    public static void dispatchEvents() {
        // 尚未初始化则不执行
        if (stack == null)
            return;
        // 没有待处理的触摸点，不执行
        if (pressX == -1 && releaseX == -1)
            return;

        // Works on a copy so that handlers called below may change the stack without affecting
        // this pass.
        HitZone snapshot[][] = new HitZone[stack.size()][];
        stack.copyInto(snapshot);
        // Stays true unless some zone contains the release point.
        boolean releaseMissed = true;
        for (int i = 0; i < snapshot.length; i++) {
            HitZone[] zones = snapshot[i];
            for (int j = 0; j < zones.length; j++) {
                HitZone hz = zones[j];
                if (pressX != -1 && hz.contains(pressX, pressY)) {
                    hz.trigger();
                    // A zone that is disabled after being triggered stops the scan of the rest of
                    // its own array; later arrays are still checked.
                    if (!hz.enabled) {
                        break;
                    }
                }
                if (releaseX != -1 && hz.contains(releaseX, releaseY)) {
                    releaseMissed = false;
                    hz.release();
                    if (!hz.enabled) {
                        break;
                    }
                }
            }
        }
        // If a zone caught the release, the release is consumed; otherwise the press is. A press
        // therefore reaches zones on one pass only, and a release that hits nothing stays pending
        // for the next call.
        if (!releaseMissed) {
            releaseX = -1;
            releaseY = -1;
        } else {
            pressX = -1;
            pressY = -1;
        }
    }
}
