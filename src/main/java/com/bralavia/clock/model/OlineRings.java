package com.bralavia.clock.model;

/**
 <pre /> 	
 -----------------------------------------------------------
 * 在线铃声模型
 <pre />
 */
public class OlineRings {

}
