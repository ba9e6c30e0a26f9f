package com.selbelor.meet.call

/** 证书链的吊销状态 */
enum class E2EERevocation { good, revoked, unknown }
