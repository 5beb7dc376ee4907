package com.landatro.doctormrb.model;

/**
 * JHMessageTask 后台任务的结果
 */
public class JHMessage {
}
