/*
 * Plain holder for total, month and year income, each kept as text.
 */
package com.elnelor.account;

class IncomeInfo {
	public String totalIncome;
	public String monthIncome;
	public String yearIncome;
}
