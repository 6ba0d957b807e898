/*
 * Spring runs logExecution in place of each method marked with LogExecution, and the advice calls
 * the real method itself through proceed, so the log lines bracket the method's own work.
 */
package ilib.server.logging;

import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.stereotype.Component;

/**
 * Logs each call of a method annotated with {@link LogExecution}: its arguments, then its
 * duration or the exception it ended with.
 */
@Aspect
@Component
public class LogExecutionAspect {

	private static final Logger log = LogManager.getLogger(LogExecutionAspect.class);

	@Around("@annotation(ilib.server.logging.LogExecution)")
	public Object logExecution(ProceedingJoinPoint joinPoint) throws Throwable {
		String method = joinPoint.getSignature().toShortString();
		log.info("Executing " + method + " with arguments " + Arrays.toString(joinPoint.getArgs()));
		long start = System.currentTimeMillis();
		try {
			Object result = joinPoint.proceed();
			log.info("Executed " + method + " in " + (System.currentTimeMillis() - start) + " ms");
			return result;
		} catch (Throwable e) {
			// Failures are logged at info level like successes, then rethrown unchanged, so
			// callers and any exception handling see the same throwable they would without the
			// aspect.
			log.info("Execution of " + method + " ended with " + e);
			throw e;
		}
	}
}
