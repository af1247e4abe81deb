package net.lorletix.economy.economy;

/** The category of a transaction. Used by the audit to tell created from destroyed money. */
public enum TxType {

    DEPOSIT(true, false),
    WITHDRAW(false, true),
    PAY(false, false),
    TAX(false, true),
    ADMIN_GIVE(true, false),
    ADMIN_TAKE(false, true),
    ADMIN_SET(false, false),
    INTEREST(true, false),
    SHOP_BUY(false, true),
    SHOP_SELL(true, false),
    MARKET_SALE(false, false),
    MARKET_FEE(false, true),
    CHESTSHOP(false, false),
    TRADE(false, false),
    RENT(false, true),
    SHOWCASE(false, false),
    INVEST(false, false),
    DIVEST(false, false),
    DIVIDEND(false, false),
    COMPANY(false, false),
    MINING(true, false),
    POWER(false, true),
    TOKEN_WITHDRAW(false, false),
    TOKEN_DEPOSIT(false, false),
    TOKEN_MINT(true, false),
    TOKEN_BURN(false, true),
    BANK_DEPOSIT(false, false),
    BANK_WITHDRAW(false, false),
    BANK_TERM(false, false),
    LOAN(true, false),
    LOAN_REPAY(false, true),
    IMPORT(true, false),
    OTHER(false, false);

    private final boolean creates;
    private final boolean destroys;

    TxType(boolean creates, boolean destroys) {
        this.creates = creates;
        this.destroys = destroys;
    }

    /** Whether this type adds new money to the economy. */
    public boolean creates() {
        return creates;
    }

    /** Whether this type removes money from the economy. */
    public boolean destroys() {
        return destroys;
    }
}
