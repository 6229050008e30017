/*
 * Boots the gateway service through IbpsApplication, with service discovery and Hystrix switched
 * on and the JDBC, JPA and transaction auto-configuration left out, so the gateway starts without
 * a database. The class also serves as the command-line runner, whose init hook is empty and whose
 * ext hook logs the HttpClient connection pool settings once at startup.
 */
package com.lc.ibps;

import com.lc.ibps.cloud.bootstrap.AbstractCommandLineRunner;
import com.lc.ibps.cloud.bootstrap.IbpsApplication;

import java.io.IOException;
import java.time.Duration;
import java.util.Optional;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceTransactionManagerAutoConfiguration;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateJpaAutoConfiguration;
import org.springframework.cloud.client.discovery.EnableDiscoveryClient;
import org.springframework.cloud.gateway.config.GatewayProperties;
import org.springframework.cloud.gateway.config.HttpClientProperties;
import org.springframework.cloud.netflix.hystrix.EnableHystrix;
import org.springframework.context.annotation.Lazy;

@EnableDiscoveryClient
@EnableHystrix
@SpringBootApplication
@EnableAutoConfiguration(exclude = { DataSourceAutoConfiguration.class, HibernateJpaAutoConfiguration.class,
		DataSourceTransactionManagerAutoConfiguration.class })
public class GatewayApplication extends AbstractCommandLineRunner {
	private final static Logger LOGGER = LoggerFactory.getLogger(GatewayApplication.class);

	// Injected lazily, so the bean is only resolved when it is first used, for example by the
	// logging in ext.
	@Resource
	@Lazy
	private GatewayProperties properties;
	
	@Resource
	@Lazy
	private HttpClientProperties httpClientProperties;

	public static void main(String[] args) throws IOException {
		// Startup failures are caught, logged and printed rather than thrown, so main itself does
		// not end with an exception.
		try {
			// 启动程序
			IbpsApplication.run(GatewayApplication.class, args);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			e.printStackTrace();
		}
	}

	@Override
	public void run(String... args) throws Exception {
		super.run(args);
	}

	@Override
	protected void init() {
	}

	@Override
	protected void ext() {
        // A missing max idle or max life time is logged as 0 ms because the null Duration is
        // replaced by Duration.ZERO before toMillis. The acquire timeout is printed as it is
        // stored.
        if (LOGGER.isInfoEnabled()) {
        	LOGGER.info("HttpClient ==> MaxConnections:{}, AcquireTimeout:{}'ms, MaxIdleTime:{}'ms, MaxLifeTime:{}'ms.", 
        			httpClientProperties.getPool().getMaxConnections(), 
        			httpClientProperties.getPool().getAcquireTimeout(),
        			Optional.ofNullable(httpClientProperties.getPool().getMaxIdleTime()).orElse(Duration.ZERO).toMillis(),
        			Optional.ofNullable(httpClientProperties.getPool().getMaxLifeTime()).orElse(Duration.ZERO).toMillis());
        }
	}
}
