/*
 * Holds one skill use: the kind's enum name, an id and a caster number.
 */
package com.obrara.lyratica.game

class Skill(skill: Skills, var id: Int, var caster: Int){
    var name = skill.name
}
