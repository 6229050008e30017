/*
 * Runs subclass startup work after Spring Boot has started, calling init before ext.
 */
package com.lc.ibps.cloud.bootstrap;

import org.springframework.boot.CommandLineRunner;

/**
 * 应用启动后依次执行 init() 与 ext()
 */
public abstract class AbstractCommandLineRunner implements CommandLineRunner {

    @Override
    public void run(String... args) throws Exception {
        // If init throws, ext is not run and the exception leaves run.
        init();
        ext();
    }

    protected abstract void init();

    protected abstract void ext();
}
