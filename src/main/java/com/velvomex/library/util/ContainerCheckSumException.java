package com.velvomex.library.util;

/**
 * Class for throwing an error that the container is failed the checksum validation.
 */
public class ContainerCheckSumException extends RuntimeException {
    public ContainerCheckSumException(String detailMessage) {
        super(detailMessage);
    }

    public ContainerCheckSumException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
