// Stand-in for ARouter's API: inject(target) runs the <class>$$ARouter$$Autowired injector of the
// target's class and of each superclass that has one (subclass first); no services are registered.
package com.alibaba.android.arouter.launcher;

import com.alibaba.android.arouter.facade.template.ISyringe;

public class ARouter {

    /** The intent extra that carries the raw link a route was opened with. */
    public static final String RAW_URI = "NTeRQWvye18AkPd6G";

    private static final ARouter INSTANCE = new ARouter();

    public static ARouter getInstance() {
        return INSTANCE;
    }

    public void inject(Object target) {
        for (Class<?> c = target.getClass(); c != null && !c.getName().startsWith("android"); c = c.getSuperclass()) {
            try {
                Class<?> syringe = Class.forName(c.getName() + "$$ARouter$$Autowired", true, c.getClassLoader());
                ((ISyringe) syringe.getDeclaredConstructor().newInstance()).inject(target);
            } catch (ClassNotFoundException e) {
                // this class has no injected fields
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public <T> T navigation(Class<? extends T> service) {
        return null;
    }
}
