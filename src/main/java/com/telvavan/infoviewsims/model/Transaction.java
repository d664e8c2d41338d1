/*
 * Holds the values of one general-ledger transaction through plain getters and setters, with no
 * logic of its own. Most text fields start as an empty string, but paymentMode, accountName and
 * relatedFromId start as a single space, and the currency ID, rate and exchange fields start as
 * null. A caller reading an unset value can therefore get any of three results. A base currency
 * plus three numbered exchange slots each pair an ID with a rate, all kept as strings.
 */
package com.telvavan.infoviewsims.model;

public class Transaction {

	/**
	 * Exposed through getId and setId rather than accessors named after the field; it is 0 until
	 * set.
	 */
	private int generalLedgerId;
	private String transactiontype = "";
	/**
	 * The only numeric amount; the exchange amounts and balance are strings, so any arithmetic on
	 * them needs parsing by the caller.
	 */
	private double amount;
	/**
	 * A single space, not empty, so isEmpty on an unset value returns false while trim().isEmpty()
	 * returns true; accountName and relatedFromId behave the same.
	 */
	private String paymentMode = " ";
	private String accountId = "";
	private String accountName = " ";
	private String bankAccountNumber = "";
	private String relatedFromId = " ";
	private String desc = "";
	private String createddate = "";
	private String chequeNumber = "";
	private String updatedDate = "";
	private String createdBy = "";
	private String updatedBy = "";
	private String Payer_Payee = "";
	private String status = "";
	/**
	 * Null until set, unlike currencySymbol's empty default, so calling a String method on an
	 * unset value throws NullPointerException.
	 */
	private String currencyID;
	private String currencySymbol = "";
	private String transactionAccountName = "";
	private String baseCurrencyID;
	/**
	 * exCurrencyID_n pairs with exCurrencyRate_n by its number; nothing here checks that both
	 * halves of a pair are set together.
	 */
	private String exCurrencyID_1;
	private String exCurrencyID_2;
	private String exCurrencyID_3;

	private String baseCurrencyRate;
	private String exCurrencyRate_1;
	private String exCurrencyRate_2;
	private String exCurrencyRate_3;

	/**
	 * The three exchange values are stored exactly as given; nothing in this class derives them
	 * from the rates or from amount.
	 */
	private String exChangeCurrencyAmount;
	private String exChangeCurrencyBalance;
	private String exChangeCurrencyGLAmount;
	/**
	 * Read and written through getItemAmountBalance and setItemAmountBalance, not accessors named
	 * after balance.
	 */
	private String balance = "";
	private String fname = "";
	private String lname = "";
	private String Classroom_Name = "";
	private String teacherName = "";
	private String url = "";
	/**
	 * Read and written through getExCurrencySym and setExCurrencySym, whose names drop the
	 * "Change" part of the field name.
	 */
	private String exChangeCurrencySym = "";

	public int getId() {
		return generalLedgerId;
	}

	public void setId(int generalLedgerId) {
		this.generalLedgerId = generalLedgerId;
	}

	public String getTransactiontype() {
		return transactiontype;
	}

	public void setTransactiontype(String transactiontype) {
		this.transactiontype = transactiontype;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getUpdatedDate() {
		return updatedDate;
	}

	public void setUpdatedDate(String updatedDate) {
		this.updatedDate = updatedDate;
	}

	public String getCreateddate() {
		return createddate;
	}

	public void setCreateddate(String createddate) {
		this.createddate = createddate;
	}

	public String getUpdatedBy() {
		return updatedBy;
	}

	public void setUpdatedBy(String updatedBy) {
		this.updatedBy = updatedBy;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public String getPayer_Payee() {
		return Payer_Payee;
	}

	public void setPayer_Payee(String payer_Payee) {
		Payer_Payee = payer_Payee;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCurrencySymbol() {
		return currencySymbol;
	}

	public void setCurrencySymbol(String currencySymbol) {
		this.currencySymbol = currencySymbol;
	}

	public String getItemAmountBalance() {
		return this.balance;
	}

	public void setItemAmountBalance(String itemAmountBalance) {
		this.balance = itemAmountBalance;
	}

	public String getFname() {
		return fname;
	}

	public void setFname(String fname) {
		this.fname = fname;
	}

	public String getLname() {
		return lname;
	}

	public void setLname(String lname) {
		this.lname = lname;
	}

	public String getTeacherName() {
		return teacherName;
	}

	public void setTeacherName(String teacherName) {
		this.teacherName = teacherName;
	}

	public String getClassroom_Name() {
		return Classroom_Name;
	}

	public void setClassroom_Name(String classroom_Name) {
		Classroom_Name = classroom_Name;
	}

	public void setPaymentMode(String paymentMode){
		this.paymentMode = paymentMode;
	}

	public String getPaymentMode(){
		return this.paymentMode;
	}

	public void setAccountId(String accountId){
		this.accountId = accountId;
	}

	public String getAccountId(){
		return this.accountId;
	}

	public void setAccountName(String accountName){
		this.accountName = accountName;
	}

	public String getAccountName(){
		return this.accountName;
	}

	public void setBankAccountNumber(String bankAccountNumber){
		this.bankAccountNumber = bankAccountNumber;
	}

	public String getBankAccountNumber(){
		return this.bankAccountNumber;
	}

	public void setRelatedFromId(String relatedFromId){
		this.relatedFromId = relatedFromId;
	}

	public String getRelatedFromId(){
		return this.relatedFromId;
	}

	public void setChequeNumber(String chequeNumber){
		this.chequeNumber = chequeNumber;
	}

	public String getChequeNumber(){
		return this.chequeNumber;
	}

	public void setUrl(String url){
		this.url = url;
	}

	public String getUrl(){
		return this.url;
	}

	public void setTransactionAccountName(String transactionAccountName){
		this.transactionAccountName = transactionAccountName;
	}

	public String getTransactionAccountName(){
		return this.transactionAccountName;
	}

	public String getCurrencyID() {
		return currencyID;
	}

	public void setCurrencyID(final String currencyID) {
		this.currencyID = currencyID;
	}

	/* EX CHANGE */
	public String getBaseCurrencyID() {
		return baseCurrencyID;
	}

	/**
	 * The base slot is independent of the numbered slots; setting one leaves the others as they
	 * were, null by default.
	 */
	public void setBaseCurrencyID(String baseCurrencyID) {
		this.baseCurrencyID = baseCurrencyID;
	}

	public String getExCurrencyID_1() {
		return exCurrencyID_1;
	}

	public void setExCurrencyID_1(String exCurrencyID_1) {
		this.exCurrencyID_1 = exCurrencyID_1;
	}

	public String getExCurrencyID_2() {
		return exCurrencyID_2;
	}

	public void setExCurrencyID_2(String exCurrencyID_2) {
		this.exCurrencyID_2 = exCurrencyID_2;
	}

	public String getExCurrencyID_3() {
		return exCurrencyID_3;
	}

	public void setExCurrencyID_3(String exCurrencyID_3) {
		this.exCurrencyID_3 = exCurrencyID_3;
	}

	public String getBaseCurrencyRate() {
		return baseCurrencyRate;
	}

	public void setBaseCurrencyRate(String baseCurrencyRate) {
		this.baseCurrencyRate = baseCurrencyRate;
	}

	public String getExCurrencyRate_1() {
		return exCurrencyRate_1;
	}

	public void setExCurrencyRate_1(String exCurrencyRate_1) {
		this.exCurrencyRate_1 = exCurrencyRate_1;
	}

	public String getExCurrencyRate_2() {
		return exCurrencyRate_2;
	}

	public void setExCurrencyRate_2(String exCurrencyRate_2) {
		this.exCurrencyRate_2 = exCurrencyRate_2;
	}

	public String getExCurrencyRate_3() {
		return exCurrencyRate_3;
	}

	public void setExCurrencyRate_3(String exCurrencyRate_3) {
		this.exCurrencyRate_3 = exCurrencyRate_3;
	}

	public String getExCurrencySym() {
		return this.exChangeCurrencySym;
	}

	public void setExCurrencySym(String exChangeCurrencySym) {
		this.exChangeCurrencySym = exChangeCurrencySym;
	}

	public String getExChangeCurrencyAmount() {
		return exChangeCurrencyAmount;
	}

	public void setExChangeCurrencyAmount(String exChangeCurrencyAmount) {
		this.exChangeCurrencyAmount = exChangeCurrencyAmount;
	}

	public String getExChangeCurrencyBalance() {
		return exChangeCurrencyBalance;
	}

	public void setExChangeCurrencyBalance(String exChangeCurrencyBalance) {
		this.exChangeCurrencyBalance = exChangeCurrencyBalance;
	}

	public String getExChangeCurrencyGLAmount() {
		return exChangeCurrencyGLAmount;
	}

	public void setExChangeCurrencyGLAmount(String exChangeCurrencyGLAmount) {
		this.exChangeCurrencyGLAmount = exChangeCurrencyGLAmount;
	}
}
