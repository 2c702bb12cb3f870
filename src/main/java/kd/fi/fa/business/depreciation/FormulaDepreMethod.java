/*
 * User formula (type "2"): an arithmetic expression of numbers, + - * /, brackets and fin card
 * amount fields (every word is a field of the card, e.g. "(originalval-preresidualval)/preusingamount").
 * The result is the period amount, rounded to the book's calcPrecision.
 */
package kd.fi.fa.business.depreciation;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class FormulaDepreMethod extends DepreMethod {

    private final String formula;

    public FormulaDepreMethod(String formula, String type, DepreBook book) {
        super(book, type);
        this.formula = formula;
    }

    @Override
    public BigDecimal compute(DepreAlgoInter depreCard, DepreSegment seg) {
        Parser parser = new Parser(formula.replace(" ", ""), depreCard.getFinCard(), book.calcPrecision + 5);
        BigDecimal value = parser.expr();
        // expr returns at the first character it cannot use, such as an unmatched ')' or an
        // unknown sign like '%'. Without this check, "a)b" would quietly yield the value of a.
        if (parser.pos != parser.text.length()) {
            throw parser.error();
        }
        return value.setScale(book.calcPrecision, RoundingMode.HALF_UP);
    }

    /** expr := term (('+'|'-') term)*; term := factor (('*'|'/') factor)*; factor := number | field | '(' expr ')' | '-' factor */
    private static class Parser {
        private final String text;
        private final DynamicObject finCard;
        private final int scale;
        /**
         * Index of the next unread character of text, shared by all parse methods; each one moves
         * it past what it consumes.
         */
        private int pos;

        Parser(String text, DynamicObject finCard, int scale) {
            this.text = text;
            this.finCard = finCard;
            this.scale = scale;
        }

        /**
         * Operators are applied left to right, so "10-3-2" is (10-3)-2 = 5. Each operand is a
         * whole term, which gives * and / higher precedence than + and -.
         */
        BigDecimal expr() {
            BigDecimal value = term();
            while (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
                char op = text.charAt(pos++);
                value = op == '+' ? value.add(term()) : value.subtract(term());
            }
            return value;
        }

        private BigDecimal term() {
            BigDecimal value = factor();
            while (pos < text.length() && (text.charAt(pos) == '*' || text.charAt(pos) == '/')) {
                char op = text.charAt(pos++);
                // Every division is rounded to scale at once, so a chain like "a/b/c" rounds twice
                // before the final rounding in compute.
                value = op == '*' ? value.multiply(factor()) : value.divide(factor(), scale, RoundingMode.HALF_UP);
            }
            return value;
        }

        private BigDecimal factor() {
            if (pos >= text.length()) {
                throw error();
            }
            char c = text.charAt(pos);
            if (c == '(') {
                pos++;
                BigDecimal value = expr();
                if (pos >= text.length() || text.charAt(pos) != ')') {
                    throw error();
                }
                pos++;
                return value;
            }
            // Unary minus recurses into factor, so "--5" is 5 and "-a*b" reads as (-a)*b.
            if (c == '-') {
                pos++;
                return factor().negate();
            }
            int start = pos;
            // A literal is a run of digits and dots, so ".5" reads as 0.5.
            if (Character.isDigit(c) || c == '.') {
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                    pos++;
                }
                return new BigDecimal(text.substring(start, pos));
            }
            // A field name is a run of letters, digits and '_'. A name that starts with a digit is
            // read as a number instead.
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
                pos++;
            }
            // Nothing was consumed, so the character is no operand at all, e.g. '*' at the start
            // or ')' where a value is expected.
            if (start == pos) {
                throw error();
            }
            return finCard.getBigDecimal(text.substring(start, pos));
        }

        /**
         * Returns rather than throws, so callers write "throw error()". The message shows the
         * formula without its spaces.
         */
        KDBizException error() {
            return new KDBizException(String.format(ResManager.loadKDString("折旧公式“%s”无法计算。",
                    "FormulaDepreMethod_0", "fi-fa-business", new Object[0]), text));
        }
    }
}
