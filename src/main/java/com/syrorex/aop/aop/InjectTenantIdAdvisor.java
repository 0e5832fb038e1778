/*
 * Around advice for methods annotated with InjectTenantId. It scans the call's arguments for an
 * IFWUser and any BaseReqDTO arguments, then hands both to injectTenantId, which copies the user's
 * tenant id into each DTO in place. If no user argument is found, it only logs a warning. Any
 * Exception raised while scanning or injecting is swallowed, so the target method still runs.
 */
package com.syrorex.aop.aop;

import com.syrorex.common.base.BaseReqDTO;
import com.syrorex.common.base.IFWUser;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Aspect
public class InjectTenantIdAdvisor {
    private static final Logger log = LoggerFactory.getLogger(InjectTenantIdAdvisor.class);

    @Around(value = "@annotation(com.syrorex.common.annotation.InjectTenantId)")
    public Object aroundInjectTenantId(ProceedingJoinPoint joinPoint) throws Throwable {

        try {
            Object[] args = joinPoint.getArgs();
            if (args != null && args.length > 0) {
                IFWUser ifwUser = null;
                List<BaseReqDTO> baseReqDTOList = new ArrayList<>();
                // If several IFWUser arguments are passed, the last one wins.
                for (Object arg : args) {
                    if (arg instanceof IFWUser) {
                        ifwUser = (IFWUser) arg;
                    } else if (arg instanceof BaseReqDTO) {
                        //只处理BaseReqDTO类型
                        baseReqDTOList.add((BaseReqDTO) arg);
                    }
                }
                // The DTO list may be empty, and then nothing is set.
                if (ifwUser != null) {
                    injectTenantId(baseReqDTOList, ifwUser, joinPoint);
                } else {
                    log.warn("当前注入的方法{}，入参IFWUser为空", StringUtils.joinWith(".",
                            joinPoint.getSignature().getDeclaringTypeName(),joinPoint.getSignature().getName()));
                }
            }
        } catch (Exception ignored) {
        }
        // proceed() with no arguments reuses the original argument objects, so the target sees any
        // tenant id set on the DTOs above.
        return joinPoint.proceed();
    }

    /**
     * 处理注入tenantId逻辑
     *
     * @param baseReqDTOList
     * @param ifwUser
     * @param joinPoint
     */
    private void injectTenantId(final List<BaseReqDTO> baseReqDTOList, final IFWUser ifwUser,
                                final ProceedingJoinPoint joinPoint) {
        //只处理roleType为1的用户
        if (StringUtils.equals("1", ifwUser.getRoleType())) {
            log.warn("当前方法{}，开始注入tenantId:{}", StringUtils.joinWith(".",
                    joinPoint.getSignature().getDeclaringTypeName(),joinPoint.getSignature().getName()),
                    ifwUser.getTenantId());
            // Users whose role type is not "1" leave the DTOs untouched.
            baseReqDTOList.forEach(baseReqDTO -> {
                baseReqDTO.setTenantId(ifwUser.getTenantId());
            });
        }
    }
}
