package com.vallelix.usecase

/** Which timeline is watched for live updates. */
enum class TimelineType { GROUP, USER, NETWORK }
