package com.dallelin.flowercare.entity.community;

import com.dallelin.flowercare.entity.AwardEntity;

/** The community's name for an award; the same data as {@link AwardEntity}. */
public class AwardBean extends AwardEntity {
}
