/*
 * Queues alarm e-mails and sends them on one background daemon thread, so callers do not wait on
 * the mail server. sendSimpleNotification only enqueues, and only when the notify.email property
 * is true. The thread started after construction takes tasks one at a time and sends each as HTML
 * MIME or plain text from the configured sender. Shutdown interrupts and joins that thread, and
 * tasks still queued at that point are not sent.
 */
package com.alterel.tm.kdh.impl.services;

import com.alterel.tm.common.notify.AlarmsNotifier;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mail.MailException;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Component;

@Component("emailNotifier")
public class DefaultEmailNotifier  implements AlarmsNotifier, Runnable {

  @Value("${notify.email:false}")
  private boolean enabled;

  @Value("${notify.email.from:noreply@notifier.example}")
  private String mailFrom;

  @Autowired
  private JavaMailSenderImpl mailSender;

  /**
   * Holds at most 1000 tasks. When full, new notifications are dropped with a warning instead of
   * blocking the caller.
   */
  private BlockingQueue<EmailTask> emailQueue = new ArrayBlockingQueue<EmailTask>(1000);

  private Logger logger = LoggerFactory.getLogger(getClass());

  private Thread thread;

  public void sendSimpleNotification(String recipient, String subject, String body) {
    sendSimpleNotification(Arrays.asList(recipient), subject, body, false);
  }

  @Override
  public void sendSimpleNotification(Collection<String> recipients, String subject, String body, boolean isHtml) {
    // When disabled, nothing is queued, but the worker thread still runs and waits on the empty
    // queue.
    if (!enabled) return ;

    if (!emailQueue.offer(new EmailTask(recipients, subject, body, isHtml))) {
      logger.warn("Email queue is overloaded!");
    }
  }

  @PreDestroy
  public void destroy() throws Exception {
    if (thread != null && thread.isAlive()) {
      thread.interrupt();
      thread.join();
    }
  }

  @PostConstruct
  public void afterPropertiesSet() throws Exception {
    // Started from the post-construct hook. As a daemon it does not keep the JVM alive.
    thread = new Thread(this);
    thread.setName("EMail queue");
    thread.setDaemon(true);
    thread.start();
  }

  @Override
  public void run() {
    try {
      // take blocks until a task arrives. An interrupt during the wait throws
      // InterruptedException, which leaves the loop through the empty catch at the end.
      while(!thread.isInterrupted()) {
        EmailTask task = emailQueue.take();
        try {
          if (task.isHtml) {
            MimeMessage message = mailSender.createMimeMessage();
            MimeMessageHelper helper = new MimeMessageHelper(message);
            helper.setTo(task.recipients.toArray(new String[0]));
            helper.setText(task.body, true);
            helper.setFrom(mailFrom);
            helper.setSubject(task.subject);
            mailSender.send(message);
          } else {
            SimpleMailMessage msg = new SimpleMailMessage();
            msg.setTo(task.recipients.toArray(new String[0]));
            msg.setSubject(task.subject);
            msg.setText(task.body);
            msg.setFrom(mailFrom);
            mailSender.send(msg);
          }
          logger.info("Mail '{}' to {} was sent", task.subject, task.recipients);
        } catch (RuntimeException | MessagingException e) {
          // A failed send is logged and skipped, so one bad message does not stop the worker.
          logger.warn("Error sending notification to " + task.recipients, e);
        }
      }
    } catch (InterruptedException e)  { }

  }

  private static class EmailTask {
    private Collection<String> recipients;
    private String subject;
    private String body;
    private boolean isHtml;

    public EmailTask(Collection<String> recipients, String subject, String body, boolean isHtml) {
      this.recipients = recipients;
      this.subject = subject;
      this.body = body;
      this.isHtml = isHtml;
    }
  }

}
