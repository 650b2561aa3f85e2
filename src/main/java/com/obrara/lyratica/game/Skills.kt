/*
 * Lists the four skill kinds; Skill copies a constant's name into its own name field.
 */
package com.obrara.lyratica.game

enum class Skills {
    Notify,
    Truck,
    FadeIn,
    FadeOut
}
