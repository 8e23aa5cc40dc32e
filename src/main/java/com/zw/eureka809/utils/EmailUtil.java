/*
 * Sends a plain-text mail from the configured sender to every configured recipient through
 * Spring's JavaMailSender.
 */
package com.zw.eureka809.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.stereotype.Component;

/**
 * 邮件通知
 */
@Component
public class EmailUtil {

    private static final Logger log = LoggerFactory.getLogger(EmailUtil.class);

    @Autowired
    private JavaMailSender mailSender;

    @Value("${mail.from}")
    private String from;

    /**
     * Spring converts a comma-separated property value into this array, so one mail goes to all
     * listed addresses.
     */
    @Value("${mail.recipients}")
    private String[] recipients;

    public void sendEmail(String subject, String text) {
        // Any failure is logged with the subject and swallowed, so callers never see an exception
        // and cannot tell whether the mail went out.
        try {
            SimpleMailMessage message = new SimpleMailMessage();
            message.setFrom(from);
            message.setTo(recipients);
            message.setSubject(subject);
            message.setText(text);
            mailSender.send(message);
        } catch (Exception e) {
            log.error("发送邮件[{}]异常:{}", subject, e.getMessage(), e);
        }
    }
}
