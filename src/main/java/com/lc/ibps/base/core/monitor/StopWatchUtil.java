/*
 * Named timers for measuring elapsed time: initAndStart stores a start instant under a name, and
 * stopAndPrint takes that entry out and logs the elapsed milliseconds at the level given when it
 * started. The shared map is concurrent, so a timer may be started on one thread and stopped on
 * another. Each name holds at most one timer at a time, so overlapping measurements need distinct
 * names.
 */
package com.lc.ibps.base.core.monitor;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * 按名称保存的计时器：initAndStart 开始计时，stopAndPrint 停止并按开始时给定的级别输出耗时
 */
public class StopWatchUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(StopWatchUtil.class);
    private static final Map<String, Watch> WATCHES = new ConcurrentHashMap<>();

    public static void initAndStart(String id, Level level, String name, Object... args) {
        // Starting again under a name already in use replaces the earlier timer and loses its
        // start time. The start instant is taken as the Watch is built.
        WATCHES.put(name, new Watch(id, level, args));
    }

    public static void stopAndPrint(String name) {
        // Removing rather than reading pairs each start with at most one stop; a repeated stop, or
        // a stop with no start, finds nothing and logs nothing.
        Watch watch = WATCHES.remove(name);
        if (watch == null) {
            return;
        }
        // Integer division truncates, so 1,999,999 ns is reported as 1ms.
        long millis = (System.nanoTime() - watch.start) / 1_000_000;
        String format = "StopWatch {} [{}] {} took {}ms.";
        Object[] args = { name, watch.id, Arrays.toString(watch.args), millis };
        switch (watch.level) {
        case ERROR:
            LOGGER.error(format, args);
            break;
        case WARN:
            LOGGER.warn(format, args);
            break;
        case INFO:
            LOGGER.info(format, args);
            break;
        case DEBUG:
            LOGGER.debug(format, args);
            break;
        // TRACE and any level not listed above are logged at trace.
        default:
            LOGGER.trace(format, args);
        }
    }

    private static class Watch {
        private final String id;
        private final Level level;
        private final Object[] args;
        private final long start = System.nanoTime();

        Watch(String id, Level level, Object[] args) {
            this.id = id;
            this.level = level;
            this.args = args;
        }
    }
}
