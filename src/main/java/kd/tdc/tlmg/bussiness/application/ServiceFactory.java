package kd.tdc.tlmg.bussiness.application;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the application's services, one instance of each class.
 */
public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    /**
     * The one instance of the given service class, created on first use.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> serviceType) {
        return (T) SERVICES.computeIfAbsent(serviceType, type -> {
            try {
                return type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
