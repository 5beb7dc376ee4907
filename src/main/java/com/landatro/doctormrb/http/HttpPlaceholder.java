package com.landatro.doctormrb.http;

public class HttpPlaceholder {
}
