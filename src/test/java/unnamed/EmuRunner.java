/*
 * Runs each test class inside MicroEmulator. setUpDevice configures the emulator once per JVM,
 * before anything is loaded. The constructor then builds a MIDlet class loader for this test class
 * and loads the class through it. run points the emulator's resource loader at that loader. Every
 * JUnit hook finds its methods by annotation on the plain class and calls the same-named public
 * no-argument method on the loaded copy.
 */
package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.internal.runners.statements.RunAfters;
import org.junit.internal.runners.statements.RunBefores;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.Statement;
import org.microemu.Injected;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.app.util.MIDletThread;
import org.microemu.app.util.MIDletTimer;
import org.microemu.app.util.MIDletTimerTask;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs a test class the way MicroEmulator runs the game: the default device is set up once
 * (headless, record stores in memory), and the test class with the game's classes is loaded
 * through MicroEmulator's MIDlet class loader, so that the game's
 * "".getClass().getResourceAsStream(...) reads the game's resources. That loader drops annotations
 * when it rewrites a class, so JUnit reads them from the plain class and calls the loaded one.
 */
public class EmuRunner extends BlockJUnit4ClassRunner {

    /**
     * Static, so it is shared by every runner in the JVM; it is set only after initParams returns,
     * so a setup that throws is tried again by the next runner.
     */
    private static boolean deviceReady;
    private final MIDletClassLoader loader;
    private final Class loaded;

    /**
     * Each test class gets a loader of its own, so the game's static state starts fresh.
     */
    public EmuRunner(Class testClass) throws Exception {
        super(testClass);
        setUpDevice();
        MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
        config.setDelegationType("delegating");
        // Game classes and test classes come from the same loader, so a test and the game code it
        // drives share one set of static fields.
        config.addAppClassPath("target/classes");
        config.addAppClassPath("target/test-classes");
        loader = new MIDletClassLoader(EmuRunner.class.getClassLoader());
        loader.configure(config, true);
        loader.addClassURL(Injected.class.getName());
        // These classes are loaded without the loader's rewriting.
        loader.disableClassPreporcessing(Injected.class);
        loader.disableClassPreporcessing(MIDletThread.class);
        loader.disableClassPreporcessing(MIDletTimer.class);
        loader.disableClassPreporcessing(MIDletTimerTask.class);
        // This is a different Class object from testClass, although it has the same name.
        loaded = loader.loadClass(testClass.getName());
    }

    private static synchronized void setUpDevice() throws Exception {
        if (deviceReady) return;
        // Set before the Headless instance is created, so the emulator runs without a display.
        System.setProperty("java.awt.headless", "true");
        Headless headless = new Headless();
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        // Record stores live in memory, and the device screen is resizable, set to 240 by 320.
        String[] args = { "--rms", "memory", "--resizableDevice", "240", "320", "--quiet" };
        ((Common) f.get(headless)).initParams(new ArrayList(Arrays.asList(args)),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        deviceReady = true;
    }

    public void run(RunNotifier notifier) {
        // A static field: each run points it at this class's loader, so game resources load
        // through the classes now under test.
        MIDletResourceLoader.classLoader = loader;
        super.run(notifier);
    }

    /**
     * Because getMethod finds only public methods with no parameters, an annotated method that is
     * not public or takes arguments throws NoSuchMethodException, which is rethrown unchecked.
     */
    private List loaded(Class annotation) {
        List result = new ArrayList();
        List methods = getTestClass().getAnnotatedMethods(annotation);
        try {
            for (int i = 0; i < methods.size(); i++) {
                result.add(new FrameworkMethod(loaded.getMethod(((FrameworkMethod) methods.get(i)).getName(), new Class[0])));
            }
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    /**
     * The instance comes from the loaded class, so methodInvoker calls methods on an object whose
     * class matches.
     */
    protected Object createTest() throws Exception {
        return loaded.newInstance();
    }

    protected Statement methodInvoker(FrameworkMethod method, Object test) {
        try {
            return super.methodInvoker(new FrameworkMethod(loaded.getMethod(method.getName(), new Class[0])), test);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    protected Statement withBefores(FrameworkMethod method, Object target, Statement statement) {
        List befores = loaded(Before.class);
        // When there are no annotated methods, the statement is returned unchanged instead of
        // being wrapped.
        return befores.isEmpty() ? statement : new RunBefores(statement, befores, target);
    }

    protected Statement withAfters(FrameworkMethod method, Object target, Statement statement) {
        List afters = loaded(After.class);
        return afters.isEmpty() ? statement : new RunAfters(statement, afters, target);
    }

    protected Statement withBeforeClasses(Statement statement) {
        List befores = loaded(BeforeClass.class);
        // Class-level methods are static, so they are invoked with a null target.
        return befores.isEmpty() ? statement : new RunBefores(statement, befores, null);
    }

    protected Statement withAfterClasses(Statement statement) {
        List afters = loaded(AfterClass.class);
        return afters.isEmpty() ? statement : new RunAfters(statement, afters, null);
    }
}
